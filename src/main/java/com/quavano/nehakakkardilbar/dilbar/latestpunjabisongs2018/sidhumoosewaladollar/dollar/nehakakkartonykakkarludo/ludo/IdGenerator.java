package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    /**
     * A new number on each call in this process, such as a fresh PendingIntent request code.
     */
    public static int nextId()
    {
        return lastId.incrementAndGet();
    }
}
