/*
 * Holds one shared record of the game engine and graphics setup, filled by setEngineMetaInfo, and
 * resolves the GPU vendor, renderer and version in getGpuInfo. For Unity the stored record is
 * returned as it is. For other engines a valid stored record wins, then a copy saved in the
 * "apm_cfg" SharedPreferences, and last a live query through OpenGL ES or the native Vulkan
 * helper, which is then written back to those preferences. getGpuInfo and the two preference
 * helpers are static synchronized and share the class lock.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

public class EngineMetaInfoHandler {
  public enum EngineType {
    Unity,
    Unreal,
    UnKnow,
  }

  /**
   * Validity needs all three strings non-null and different from the NA marker. The constructor
   * overwrites the field initializers, so a null argument leaves that field null.
   */
  public static class GpuInfo {
    private String mVendor = Constant.APM_CFG_GPU_NA;
    private String mRender = Constant.APM_CFG_GPU_NA;
    private String mVersion = Constant.APM_CFG_GPU_NA;

    public GpuInfo(String vendor, String render, String version) {
      setGpuDevice(vendor, render, version);
    }

    public void setGpuDevice(String vendor, String render, String version) {
      this.mVendor = vendor;
      this.mRender = render;
      this.mVersion = version;
    }

    public String getVendor() {
      return mVendor;
    }

    public String getRender() {
      return mRender;
    }

    public String getVersion() {
      return mVersion;
    }

    /**
     * One null or NA field makes the whole record invalid, which sends getGpuInfo on to the cache
     * and then to the graphics APIs.
     */
    public boolean isValid() {
      return mVendor != null && mRender != null && mVersion != null
              && !mVendor.equals(Constant.APM_CFG_GPU_NA) && !mRender.equals(Constant.APM_CFG_GPU_NA)
              && !mVersion.equals(Constant.APM_CFG_GPU_NA);
    }
  }

  private EngineType mEngineType;
  private String mEngineVersion;
  private int mGraphicApi;
  private int mGraphicMemSz;
  private boolean mGraphicMT;
  private int mSupportRenderTargetCount;
  private boolean mIsOpenGLES;
  private GpuInfo mGpuInfo;
  /**
   * Created when the class loads, with engine UnKnow, NA strings and zeros. Before
   * setEngineMetaInfo runs, the GPU record is therefore invalid and isOpenGLES is false.
   */
  private static EngineMetaInfoHandler sMetaInfoSingleton =
          new EngineMetaInfoHandler(EngineType.UnKnow, Constant.APM_CFG_GPU_NA, 0, Constant.APM_CFG_GPU_NA,
                                    Constant.APM_CFG_GPU_NA, Constant.APM_CFG_GPU_NA, 0, 0, 0, 0);

  /**
   * The multithreaded-graphics and OpenGL ES flags arrive as ints, and only exactly 1 becomes
   * true, so 2 or -1 read as false.
   */
  private EngineMetaInfoHandler(EngineType engineType, String engineVersion, int graphicsApi,
                                String vendor, String render, String version,
                                int graphicsMemSize, int graphicsMT,
                                int supportRendertargetCount, int isOpenGLES) {
    mGpuInfo = new GpuInfo(vendor, render, version);
    mEngineType = engineType;
    mEngineVersion = engineVersion;
    mGraphicApi = graphicsApi;
    mGraphicMemSz = graphicsMemSize;
    mGraphicMT = (graphicsMT == 1);
    mSupportRenderTargetCount = supportRendertargetCount;
    mIsOpenGLES = (isOpenGLES == 1);
  }

  public static EngineMetaInfoHandler getEngineMetaInfo() { return sMetaInfoSingleton; }

  /**
   * Overwrites the shared instance field by field without taking the class lock, and replaces the
   * GpuInfo object rather than updating it. The log shows the engine type as its ordinal: Unity 0,
   * Unreal 1, UnKnow 2.
   */
  public static void setEngineMetaInfo(EngineType engineType, String engineVersion,
                                       int graphicsApi, String vendor, String render,
                                       String version, int graphicsMemSize, int graphicsMT,
                                       int supportRendertargetCount, int isOpenGLES) {
    sMetaInfoSingleton.mGpuInfo = new GpuInfo(vendor, render, version);
    sMetaInfoSingleton.mEngineType = engineType;
    sMetaInfoSingleton.mEngineVersion = engineVersion;
    sMetaInfoSingleton.mGraphicApi = graphicsApi;
    sMetaInfoSingleton.mGraphicMemSz = graphicsMemSize;
    sMetaInfoSingleton.mGraphicMT = (graphicsMT == 1);
    sMetaInfoSingleton.mSupportRenderTargetCount = supportRendertargetCount;
    sMetaInfoSingleton.mIsOpenGLES = (isOpenGLES == 1);

    GPMLogger.d(String.format("GPU: %s %s %s\n EngineType: %d\n GraphicsApi: %d\nGraphicMemInfo: %d\n GraphicMT: %d\n SupportRenderTargetCount: %d\n OpenGLES: %d",
            vendor, render, version, engineType.ordinal(), graphicsApi,
            graphicsMemSize, graphicsMT, supportRendertargetCount, isOpenGLES));
  }

  public String getEngineVersion() { return mEngineVersion; }

  public int getGraphicApi() { return mGraphicApi; }

  public int getGraphicMemInfo() { return mGraphicMemSz; }

  public boolean isGraphicMT() { return mGraphicMT; }

  public int getSupportRenderTargetCount() { return mSupportRenderTargetCount; }

  public boolean isOpenGLES() { return mIsOpenGLES; }

  /**
   * Any exception along the way is printed, and the stored record is returned as it stands, valid
   * or not.
   */
  public static synchronized GpuInfo getGpuInfo(Context ctx, boolean ueUseCache) {
    try {
      // Unity skips both the cache and the API query, even when the stored record is invalid.
      if (sMetaInfoSingleton.mEngineType == EngineType.Unity) {
        GPMLogger.d("Unity Engine");
        GPMLogger.d("Unity engine return gpu info");
        return sMetaInfoSingleton.mGpuInfo;
      } else {
        if (sMetaInfoSingleton.mGpuInfo.isValid()) {
          GPMLogger.d("ue engine, check gpu valid true");
          return sMetaInfoSingleton.mGpuInfo;
        } else {
          // Reached only when the stored record is invalid. A null context or missing preference
          // keys give all-NA values.
          GpuInfo tmpGpuInfo = readGpuInfoByCache(ctx);
          // With ueUseCache, the cached values come back even if all are NA, and the stored info
          // is left unchanged.
          if (ueUseCache) {
            return tmpGpuInfo;
          }
          // A valid cached record replaces the stored one without being written again.
          if (tmpGpuInfo.isValid()) {
            GPMLogger.d("ue engine, gpu cached valid, return");
            sMetaInfoSingleton.mGpuInfo = tmpGpuInfo;
            return sMetaInfoSingleton.mGpuInfo;
          }

          GPMLogger.v("Gfx info read by apis");

          // Each GL string that comes back null is asked again through GLES30, then set to NA. The
          // fields set below are therefore never null.
          if (sMetaInfoSingleton.isOpenGLES()) {
            GPMLogger.d("UE OpenGLES");
            String gfxRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
            String gfxVersion = GLES20.glGetString(GLES20.GL_VERSION);
            String gfxVendor = GLES20.glGetString(GLES20.GL_VENDOR);

            if (null == gfxRenderer) {
              gfxRenderer = GLES30.glGetString(GLES20.GL_RENDERER);
              if (null == gfxRenderer) {
                gfxRenderer = Constant.APM_CFG_GPU_NA;
              }
            }

            if (null == gfxVersion) {
              gfxVersion = GLES30.glGetString(GLES20.GL_VERSION);
              if (null == gfxVersion) {
                gfxVersion = Constant.APM_CFG_GPU_NA;
              }
            }

            if (null == gfxVendor) {
              gfxVendor = GLES30.glGetString(GLES20.GL_VENDOR);
              if (null == gfxVendor) {
                gfxVendor = Constant.APM_CFG_GPU_NA;
              }
            }
            // Updates the existing GpuInfo object in place, so a reference this method returned
            // earlier sees the new strings.
            sMetaInfoSingleton.mGpuInfo.setGpuDevice(gfxVendor, gfxRenderer, gfxVersion);
            GPMLogger.d("ue engine glse, write gpu info ");
          } else {
            GPMLogger.d("UE Vulkan");
            // The Vulkan path replaces the stored object with whatever the native helper returns.
            sMetaInfoSingleton.mGpuInfo = GPMNativeHelper.getGpuInfoByVulkan();
            GPMLogger.d("ue engine vulkan, write gpu info ");
          }
          // Whatever was found is saved, even NA values. A later call with ueUseCache true returns
          // them, while an invalid result makes the next call without the cache query the APIs
          // again.
          writeGpuInfoInCache(ctx, sMetaInfoSingleton.mGpuInfo);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return sMetaInfoSingleton.mGpuInfo;
  }

  /**
   * Returns all-NA values for a null context, and NA for each key missing from "apm_cfg".
   */
  private synchronized static GpuInfo readGpuInfoByCache(Context ctx) {
    String vendor = Constant.APM_CFG_GPU_NA;
    String render = Constant.APM_CFG_GPU_NA;
    String version = Constant.APM_CFG_GPU_NA;

    if (ctx == null) {
      return new GpuInfo(vendor, render, version);
    }
    SharedPreferences settings =
            ctx.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);

    if (settings != null) {
      vendor = settings.getString(Constant.APM_CFG_GPU_VENDOR, Constant.APM_CFG_GPU_NA);
      render = settings.getString(Constant.APM_CFG_GPU_RENDERER, Constant.APM_CFG_GPU_NA);
      version = settings.getString(Constant.APM_CFG_GPU_VERSION, Constant.APM_CFG_GPU_NA);
    }

    return new GpuInfo(vendor, render, version);
  }

  /**
   * commit writes synchronously. A null context or editor skips the write without logging.
   */
  private synchronized static void writeGpuInfoInCache(Context ctx, GpuInfo gpuInfo) {
    if (ctx == null) {
      return;
    }
    SharedPreferences settings =
            ctx.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
    if (null != settings) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor == null) {
        return;
      }
      editor.putString(Constant.APM_CFG_GPU_VENDOR, gpuInfo.getVendor());
      editor.putString(Constant.APM_CFG_GPU_RENDERER, gpuInfo.getRender());
      editor.putString(Constant.APM_CFG_GPU_VERSION, gpuInfo.getVersion());
      editor.commit();
      GPMLogger.v("WriteGfxInfoInCache");
    } else {
      GPMLogger.e("WriteGpuInfoInCache error");
    }
  }
}
