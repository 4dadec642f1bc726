package gui;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JLabel;

/**
 * A label whose text is underlined, as for a link.
 */
public class UnderlinedLabel extends JLabel {
	private static final long serialVersionUID = 1L;
	
	public UnderlinedLabel(String text) {
		super(text);
	}
	
	/** Any font given to the label is used with underlining added. */
	@Override
	public void setFont(Font font) {
		// A null font is passed on as is, so the label falls back to the font it inherits.
		if (font != null) {
			@SuppressWarnings("unchecked")
			Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>) font.getAttributes();
			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			// Deriving from the full attribute map keeps family, size and style, and only adds the
			// underline.
			font = font.deriveFont(attributes);
		}
		super.setFont(font);
	}
}
