/*
 * Stand-in for the push service's messaging entry point (minified name): there is no push
 * server here, so it only records the topics the app subscribes to.
 */
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class a {
    private static final a INSTANCE = new a();

    public final Set<String> topics = new CopyOnWriteArraySet<>();

    public static a a() {
        return INSTANCE;
    }

    public void a(String topic) {
        topics.add(topic);
    }
}
