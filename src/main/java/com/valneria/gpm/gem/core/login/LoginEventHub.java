/*
 * Collects login events per category in arrival order and hands them out. Callers add with put,
 * can look at the newest event with getLastEvent, and drain a category with consumeAll. Draining
 * copies the non-null events and removes the category, so the next put starts a new list and
 * getLastEvent returns null until then.
 */
package com.valneria.gpm.gem.core.login;

import com.valneria.gpm.utils.GPMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

final class LoginEventHub
{
    /**
     * Category to events in the order they were put.
     */
    private HashMap<String, List<LoginEvent>> mStage2EventMap = new HashMap<String, List<LoginEvent>>();

    public void put(String category, LoginEvent event)
    {
        if (null == event)
        {
            throw new IllegalArgumentException("event can not be null");
        }

        // The first event of a category creates its list; later ones append.
        if (mStage2EventMap.get(category) == null)
        {
            List<LoginEvent> eventList = new ArrayList<>();
            eventList.add(event);
            mStage2EventMap.put(category, eventList);
        }
        else
        {
            mStage2EventMap.get(category).add(event);
        }
    }

    public Set<String> getAllEventCategory()
    {
        // The live key view of the map: categories removed by consumeAll vanish from it, and
        // consuming while iterating it throws ConcurrentModificationException.
        return mStage2EventMap.keySet();
    }

    public LoginEvent getLastEvent(String category)
    {
        List<LoginEvent> eventArray = mStage2EventMap.get(category);
        // Null both for an unknown category and for one already consumed.
        if (null == eventArray || eventArray.size() == 0)
        {
            return null;
        }

        return eventArray.get(eventArray.size() - 1);
    }

    public List<LoginEvent> consumeAllAndReset(String category)
    {
        return consumeAll(category);
    }

    /**
     * @return 状态变化事件列表，可能为空
     */
    public List<LoginEvent> consumeAll(String category)
    {
        // An unknown or empty category logs at level 5 and returns an immutable empty list,
        // leaving the map unchanged.
        List<LoginEvent> eventArray = mStage2EventMap.get(category);
        if (eventArray == null || eventArray.size() == 0)
        {
            GPMLogger.dispatch(5, "SetEvent");
            return Collections.emptyList();
        }

        final List<LoginEvent> events = new ArrayList<LoginEvent>(eventArray.size());

        // 过滤一次
        for (int stage = 0; stage < eventArray.size(); ++stage)
        {
            LoginEvent event = eventArray.get(stage);
            if (null == event)
            {
                GPMLogger.dispatch(4, "SetEvent");
            }
            else
            {
                events.add(event);
            }
        }

        // The whole category is dropped after copying, so the returned list is the only remaining
        // reference to these events.
        mStage2EventMap.remove(category);
        return events;
    }
}
