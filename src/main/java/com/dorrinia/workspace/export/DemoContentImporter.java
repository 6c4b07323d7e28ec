package com.dorrinia.workspace.export;

import java.util.regex.Pattern;

/**
 * Demo content of the workspace: the form of the internal links its item texts carry.
 */
public class DemoContentImporter {

    /**
     * An internal link in item text: the start tag of an anchor whose href ends in the client's
     * hash token {@code page-<id>}, e.g. {@code <a title="x" href="/#!/page-42">}. Group 1 holds the
     * attributes before the href, group 5 those after it (both possibly empty); the item id is in
     * group 2 (double-quoted href), 3 (single-quoted) or 4 (unquoted).
     */
    static Pattern workspaceLinkPattern = Pattern.compile(
            "<a(\\s[^>]*?|)\\s+href=(?:\"[^\"#]*#[^\"]*?page-(\\d+)\"|'[^'#]*#[^']*?page-(\\d+)'|[^\\s>\"'#]*#[^\\s>]*?page-(\\d+)(?=[\\s>]))([^>]*)>");
}
