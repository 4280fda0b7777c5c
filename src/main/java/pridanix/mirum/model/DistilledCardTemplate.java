/*
 * Holds the resolved layout values of a card template as plain public fields. These cover sizes,
 * padding, margins and colors for the card, four borders, an image area, and a metadata group of
 * up to three text fields. Each instance creates its own completion signal from the statically
 * injected SignalFactory.
 */
package pridanix.mirum.model;

import pridanix.mirum.signal.SignalFactory;

import javax.inject.Inject;

public class DistilledCardTemplate {
	@Inject
	static SignalFactory _signalFactory;
	public boolean initialized = false;
	public int width;
	public int height;
	public int paddingTop;
	public int paddingBottom;
	public int paddingLeft;
	public int paddingRight;
	public int marginTop;
	public int marginBottom;
	public int marginLeft;
	public int marginRight;
	public int internalWidth;
	public int internalHeight;
	public int backgroundColor;
	public CardTemplate.CardBlueprint blueprint;
	/**
	 * Signal for the end of distillation
	 */
	public SignalFactory.SignalImpl<Void> distillationComplete = _signalFactory.createSignal();
	public DistilledBorder borderTop;
	public DistilledBorder borderBottom;
	public DistilledBorder borderLeft;
	public DistilledBorder borderRight;
	public DistilledTemplateImage image;
	public DistilledMetadataGroup metadataGroup;

	public DistilledCardTemplate() {
	}

	/**
	 * These nested types are plain value holders with no behavior. backgroundColor starts at 0
	 * explicitly, and every other field takes the Java default until assigned.
	 */
	public static class DistilledTemplateImage {
		public int backgroundColor = 0;
		public boolean isVisible;
		public int top;
		public int left;
		public int right;
		public int bottom;
		public int width;
		public int height;
		public int overlayColor;
	}

	public static class DistilledMetadataGroup {
		public int backgroundColor = 0;
		public CardTemplate.GroupAlignment align;
		public int left;
		public int right;
		public int bottom;
		public int top;
		public int width;
		public int height;
		public int paddingTop;
		public int paddingBottom;
		public int paddingLeft;
		public int paddingRight;
		public DistilledTextField field1;
		public DistilledTextField field2;
		public DistilledTextField field3;
	}

	public static class DistilledTextField {
		public int backgroundColor = 0;
		public CardTemplate.TextAlignment align;
		public String fontFace;
		public int fontSize;
		public int fontColor;
		public float letterSpacing;
		public int addedLineHeight;
		public int width;
		public int marginTop;
		public int marginBottom;
		public int marginLeft;
		public int marginRight;
		public int paddingTop;
		public int paddingBottom;
		public int paddingLeft;
		public int paddingRight;
	}

	public static class DistilledBorder {
		public int color;
		public int stroke;
	}
}
