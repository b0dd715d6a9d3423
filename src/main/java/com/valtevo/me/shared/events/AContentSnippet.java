/*
 * The short preview content of a push event; types 0 and 1 are text snippets.
 */
package com.valtevo.me.shared.events;

public abstract class AContentSnippet {

    public abstract int getContentSnippetType();
}
