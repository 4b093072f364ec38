package com.torletro.browser;

/**
 * Hears the music list's own events; the adapter keeps one (eventListener) and nothing sets it yet.
 */
interface ListEventListener {
}
