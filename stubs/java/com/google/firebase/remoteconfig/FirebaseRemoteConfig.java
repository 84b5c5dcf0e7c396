// Stand-in for Firebase Remote Config: no server, so only the defaults are ever served.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {

    // The application context, set by FirebaseInitProvider at start
    public static Context sContext;

    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private final Map<String, String> mDefaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    // Reads <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>
    public void setDefaults(int resourceId) {
        XmlResourceParser parser = sContext.getResources().getXml(resourceId);
        try {
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    mDefaults.put(key, parser.nextText());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // 0 when the key has no value
    public long getLong(String key) {
        String value = mDefaults.get(key);
        return value == null ? 0 : Long.parseLong(value.trim());
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        // Always fails; Firebase's fetch contacts the server.
        return Tasks.forException(new IOException("No Remote Config server"));
    }

    public boolean activateFetched() {
        // Always false, as nothing is ever fetched.
        return false;
    }
}
