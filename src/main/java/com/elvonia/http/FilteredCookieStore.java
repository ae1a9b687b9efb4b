/*
 * Wraps the in-memory cookie store of a new CookieManager and locks every operation on it. Cookies
 * added on the thread named BACKGROUND_THREAD are dropped, and that thread reads back empty lists.
 * Listing URIs and removing cookies are passed through unfiltered for all threads.
 */
package com.elvonia.http;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class FilteredCookieStore implements CookieStore {

    /**
     * The inner store is also the lock object for every method.
     */
    private final CookieStore store;

    public FilteredCookieStore() {
        store = new CookieManager().getCookieStore();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        synchronized(store) {
            // cookies set on the background thread are not stored
            if (Thread.currentThread().getName().equals("BACKGROUND_THREAD")) {
                return;
            }

            store.add(uri, cookie);
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        synchronized(store) {
            // the background thread gets no stored cookies
            if (Thread.currentThread().getName().equals("BACKGROUND_THREAD")) {
                // A fresh empty list is returned, so the stored cookies never reach that thread.
                return new ArrayList<HttpCookie>();
            }

            return store.get(uri);
        }
    }

    @Override
    public List<HttpCookie> getCookies() {
        synchronized(store) {
            // the background thread gets no stored cookies
            if (Thread.currentThread().getName().equals("BACKGROUND_THREAD")) {
                return new ArrayList<HttpCookie>();
            }

            return store.getCookies();
        }
    }

    @Override
    public List<URI> getURIs() {
        // No thread filter applies here, so the background thread can still list URIs, remove
        // cookies and clear the store.
        synchronized(store) {
            return store.getURIs();
        }
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        synchronized(store) {
            return store.remove(uri, cookie);
        }
    }

    @Override
    public boolean removeAll() {
        synchronized(store) {
            return store.removeAll();
        }
    }

}
