/*
 * Checks containsEmoji and removeEmoji on plain text, on empty input and on text ending in a
 * surrogate pair.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The emoji rule that renaming a recording rests on (RenamePresenter refuses such names). */
@RunWith(RobolectricTestRunner.class)
public class EmojiFilterTest {
    @Test
    public void flagsSurrogatePairsAndRemovesThem() {
        assertFalse(EmojiFilter.containsEmoji("Meeting 2024_01"));
        assertFalse(EmojiFilter.containsEmoji(""));
        assertTrue(EmojiFilter.containsEmoji("talk\uD83D\uDE00"));
        // removeEmoji drops both halves of the pair, leaving the text before it.
        assertEquals("talk", EmojiFilter.removeEmoji("talk\uD83D\uDE00"));
    }
}
