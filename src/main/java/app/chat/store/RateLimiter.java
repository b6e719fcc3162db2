/*
 * Tracks when each id was first seen in the current session, so repeats within 15 seconds can be
 * caught; every method locks the instance. A new session key clears everything, and otherwise
 * checkSession prunes entries 15 seconds or older at most once a minute.
 */
package app.chat.store;

import app.util.Utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class RateLimiter {

    public String sessionKey;
    public long lastResetTime;
    public Map<Long, Long> sentTimes = new LinkedHashMap<>();

    public synchronized boolean checkSession(String xid) {

        if (sessionKey == null || !Utils.equalsSafe((Object) xid, (Object) sessionKey)) {
            sentTimes.clear();
            sessionKey = xid;
            lastResetTime = System.currentTimeMillis();
            return true;
        }

        long now = System.currentTimeMillis();
        if (now > lastResetTime + 60000L) {
            Iterator<Long> i = sentTimes.values().iterator();
            while (i.hasNext()) {
                long j = i.next();
                if (now - j >= 15000L) {
                    i.remove();
                }
            }
            lastResetTime = now;
        }

        return false;
    }

    public synchronized void forget(long id) {
        sentTimes.remove(id);
    }

    /**
     * Example: a first call at 0 s stores the time and returns false, a call at 10 s returns true,
     * and a call at 20 s removes the entry and returns false.
     */
    public synchronized boolean isReplay(long msgId) {
        Long j = sentTimes.get(msgId);
        if (j == null) {
            sentTimes.put(msgId, System.currentTimeMillis());
            return false;
        }

        long now = System.currentTimeMillis();
        long dd = now - j;
        if (dd < 15000L) {
            return true;
        }

        sentTimes.remove(msgId);

        return false;
    }

}
