/*
 * Checks the styled label text of SpecLabel: sup and sub tags become superscript and subscript and
 * are removed from the text, while a "<" that opens no tag stays as it is.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class SpecLabelTest {

	/**
	 * A tag at the start is styled and removed; a "<" that opens no tag, also near the end, stays
	 * as text.
	 */
	@Test
	void tagsAnywhereAreRemovedAndOtherLessThanSignsStay() {
		// The body runs in another thread and fails after five seconds, so a parse that never ends
		// fails the test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			AttributedCharacterIterator label = SpecLabel.styleString("<sup>2+</sup>y<sub>3</sub> m<z").getIterator();
			StringBuilder text = new StringBuilder();
			for (char c = label.first(); c != AttributedCharacterIterator.DONE; c = label.next()) {
				text.append(c);
			}
			assertEquals("2+y3 m<z", text.toString());
			label.first();
			// Index 0 is '2', inside sup. In "2+y3", index 3 is '3', inside sub.
			assertEquals(TextAttribute.SUPERSCRIPT_SUPER, label.getAttribute(TextAttribute.SUPERSCRIPT));
			label.setIndex(3);
			assertEquals(TextAttribute.SUPERSCRIPT_SUB, label.getAttribute(TextAttribute.SUPERSCRIPT));

			assertEquals("2+ a<b <i>", SpecLabel.noStyle("<sub>2+</sub> a<b <i>"));
		});
	}
}
