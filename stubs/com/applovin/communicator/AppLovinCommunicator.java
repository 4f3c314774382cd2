// Stand-in for the AppLovin SDK's communicator: subscribers by topic; publish() delivers a message
// to each subscriber of its topic (the part the mediation SDK plays when it reports revenue).
package com.applovin.communicator;

import android.content.Context;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLovinCommunicator {
    private static final AppLovinCommunicator INSTANCE = new AppLovinCommunicator();
    private final Map<String, List<AppLovinCommunicatorSubscriber>> subscribers = new ConcurrentHashMap<>();

    public static AppLovinCommunicator getInstance() {
        return INSTANCE;
    }

    public static AppLovinCommunicator getInstance(Context context) {
        return INSTANCE;
    }

    public void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    public void unsubscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(topic);
        if (list != null) list.remove(subscriber);
    }

    public void publish(AppLovinCommunicatorMessage message) {
        List<AppLovinCommunicatorSubscriber> list = subscribers.get(message.getTopic());
        if (list != null) for (AppLovinCommunicatorSubscriber s : list) s.onMessageReceived(message);
    }
}
