/*
 * Describes how a card is drawn: its size, background colour, per-side borders, margins and
 * padding, an optional image, and a metadata group of up to three text fields. Every constructor
 * seeds each of its side maps with LEFT, RIGHT, TOP and BOTTOM entries, so a lookup by one of
 * those sides finds a value before any setting is applied. Each nested class writes and reads its
 * own fields by hand: first a version long, then the fields in a fixed order that its writeObject
 * and readObject must share.
 */
package pridanix.mirum.model.vo;

import pridanix.mirum.model.CardTemplate;
import pridanix.mirum.model.CardTemplate.GroupAlignment;
import pridanix.mirum.model.CardTemplate.Layout;
import pridanix.mirum.model.CardTemplate.TextAlignment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class CardTemplateDescriptor extends EntityDescriptor
{
	public Integer                             width      		= null;
	public Integer                             height     		= null;
	public Integer                             backgroundColor  = 0xFFFFFF;
	public HashMap<Layout, Border>             borders    		= new HashMap <Layout, Border> ();
	public HashMap<Layout, String>             margins    		= new HashMap <Layout, String> ();
	public HashMap<Layout, String>             padding    		= new HashMap <Layout, String> ();
	public TemplateImage                       image      		= null;
	public MetadataGroup                       metadataGroup   	= new MetadataGroup ();
	/**
	 * Has no initializer, so the blueprint is null until assigned.
	 */
	public CardTemplate.CardBlueprint   	   blueprint;

    /**
     * Each side gets its own Border instance, so changing one side's stroke or color leaves the
     * other three untouched.
     */
    public CardTemplateDescriptor ()
	{
		borders.put (Layout.LEFT, new Border ());
		borders.put (Layout.RIGHT, new Border ());
		borders.put (Layout.TOP, new Border ());
		borders.put (Layout.BOTTOM, new Border ());

		margins.put (Layout.LEFT, "0dip");
		margins.put (Layout.RIGHT, "0dip");
		margins.put (Layout.TOP, "0dip");
		margins.put (Layout.BOTTOM, "0dip");

		padding.put (Layout.LEFT, "0dip");
		padding.put (Layout.RIGHT, "0dip");
		padding.put (Layout.TOP, "0dip");
		padding.put (Layout.BOTTOM, "0dip");
	}

    public static class TemplateImage implements Serializable
	{
		/**
		 * Written by writeObject as the first long of the stream. It is also the class's stream
		 * version, so changing it stops objects written before from being read.
		 */
		private static final long serialVersionUID = (long) 0x1;

		public HashMap<Layout, String>             margins     = new HashMap <Layout, String> ();
		public double                              aspectRatio = 0.0;
		public int                                 backgroundColor = 0xFFFFFF;
		public int                                 overlayColor = 0xFFFFFF;

		public String                              source      = null;

		public TemplateImage ()
		{
			margins.put (Layout.LEFT, "0dip");
			margins.put (Layout.RIGHT, "0dip");
			margins.put (Layout.TOP, "0dip");
			margins.put (Layout.BOTTOM, "0dip");
		}

		/**
		 * Writes the version long, then margins, aspectRatio, overlayColor and source. readObject
		 * reads them in this same order, so adding, removing or reordering a value here needs the
		 * matching change there, or the reads become misaligned.
		 */
		private void writeObject (ObjectOutputStream oos) throws IOException
		{
			oos.writeLong (serialVersionUID);

			oos.writeObject (margins);
			oos.writeDouble (aspectRatio);
			oos.writeInt (overlayColor);
			oos.writeObject (source);
		}

		@SuppressWarnings ("unchecked")
		private void readObject (ObjectInputStream ois)
				throws IOException, ClassNotFoundException
		{
			// The version long is consumed only to reach the fields after it; its value is not
			// checked.
			ois.readLong ();

			// The map cast cannot be checked at run time, hence the suppressed warning; a stream
			// holding a map of other types passes the cast and fails only when an entry is used.
			margins     = (HashMap <Layout, String>) ois.readObject ();
			aspectRatio = ois.readDouble ();
			overlayColor = ois.readInt ();
			source      = (String) ois.readObject ();
		}
	}

    /**
     * Holds the metadata box: its margins and padding, up to three text fields, a group alignment
     * and a background colour.
     */
    public static class MetadataGroup implements Serializable
	{
		private static final long serialVersionUID = (long) 0x1;

		public HashMap<Layout, String>             margins = new HashMap <Layout, String> ();
		public HashMap<Layout, String>             padding = new HashMap <Layout, String> ();

		public TextField                           field1  = null;
		public TextField                           field2  = null;
		public TextField                           field3  = null;

		public GroupAlignment                      align      = GroupAlignment.TOP;
		public int                                 backgroundColor = 0xFFFFFF;

		public MetadataGroup ()
		{
			margins.put (Layout.LEFT, "0dip");
			margins.put (Layout.RIGHT, "0dip");
			margins.put (Layout.TOP, "0dip");
			margins.put (Layout.BOTTOM, "0dip");

			padding.put (Layout.LEFT, "0dip");
			padding.put (Layout.RIGHT, "0dip");
			padding.put (Layout.TOP, "0dip");
			padding.put (Layout.BOTTOM, "0dip");
		}

		/**
		 * The stream order is version, margins, padding, field1 to field3, align, then
		 * backgroundColor; a null field is written as a null reference and read back as null.
		 */
		private void writeObject (ObjectOutputStream oos) throws IOException
		{
			oos.writeLong (serialVersionUID);

			oos.writeObject (margins);
			oos.writeObject (padding);
			oos.writeObject (field1);
			oos.writeObject (field2);
			oos.writeObject (field3);
			oos.writeObject (align);
			oos.writeInt (backgroundColor);
		}

		@SuppressWarnings ("unchecked")
		private void readObject (ObjectInputStream ois)
				throws IOException, ClassNotFoundException
		{
			// Reads back in the writeObject order; each TextField is restored through its own
			// readObject.
			ois.readLong ();

			margins = (HashMap <Layout, String>) ois.readObject ();
			padding = (HashMap <Layout, String>) ois.readObject ();
			field1  = (TextField) ois.readObject ();
			field2  = (TextField) ois.readObject ();
			field3  = (TextField) ois.readObject ();
			align   = (GroupAlignment) ois.readObject ();
			backgroundColor = ois.readInt ();
		}
	}

    /**
     * Holds a single side's stroke width string and colour int.
     */
    public static class Border implements Serializable
	{
		private static final long serialVersionUID = (long) 0x1;

		public String stroke          = "0dip";
		public int    color         = 0xFFFFFFFF;

		public Border ()
		{
		}

		/**
		 * Two values follow the version long, stroke and then color; readObject relies on that
		 * order.
		 */
		private void writeObject (ObjectOutputStream oos) throws IOException
		{
			oos.writeLong (serialVersionUID);

			oos.writeObject (stroke);
			oos.writeInt (color);
		}

		private void readObject (ObjectInputStream ois)
				throws IOException, ClassNotFoundException
		{
			ois.readLong ();

			stroke      = (String) ois.readObject ();
			color     = ois.readInt ();
		}
	}

    /**
     * Styles one text line: margins, padding, alignment, font face, size and colour, leading,
     * letter spacing and the text itself.
     */
    public static class TextField implements Serializable
	{
		private static final long serialVersionUID = (long) 0x1;

		public HashMap<Layout, String>             margins    = new HashMap <Layout, String> ();
		public HashMap<Layout, String>             padding    = new HashMap <Layout, String> ();
		public TextAlignment                       align      = TextAlignment.LEFT;
		public String                              fontFace   = null;
		public String                              fontSize   = "12dip";
		public int                                 fontColor  = 0xff000000;
		public int                                 backgroundColor = 0xFFFFFF;
		public String                              leading    = "auto";
		public String                              letterSpacing = "auto";
		public String                              text       = "";

		public TextField ()
		{
			margins.put (Layout.LEFT, "0dip");
			margins.put (Layout.RIGHT, "0dip");
			margins.put (Layout.TOP, "0dip");
			margins.put (Layout.BOTTOM, "0dip");

			padding.put (Layout.LEFT, "0dip");
			padding.put (Layout.RIGHT, "0dip");
			padding.put (Layout.TOP, "0dip");
			padding.put (Layout.BOTTOM, "0dip");
		}

		/**
		 * After the version long come nine values in a fixed order, margins through text, which
		 * readObject mirrors one for one.
		 */
		private void writeObject (ObjectOutputStream oos) throws IOException
		{
			oos.writeLong (serialVersionUID);

			oos.writeObject (margins);
			oos.writeObject (padding);
			oos.writeObject (align);
			oos.writeObject (fontFace);
			oos.writeObject (fontSize);
			oos.writeInt (fontColor);
			oos.writeObject (leading);
			oos.writeObject (letterSpacing);
			oos.writeObject (text);
		}

		@SuppressWarnings ("unchecked")
		private void readObject (ObjectInputStream ois)
				throws IOException, ClassNotFoundException
		{
			// Discards the version long, then restores the values in writeObject's order; enums
			// such as align come back as the same constant.
			ois.readLong ();

			margins = (HashMap <Layout, String>) ois.readObject ();
			padding = (HashMap <Layout, String>) ois.readObject ();
			align   = (TextAlignment) ois.readObject ();
			fontFace= (String) ois.readObject ();
			fontSize = (String) ois.readObject ();
			fontColor  = ois.readInt ();
			leading = (String) ois.readObject ();
			letterSpacing = (String) ois.readObject ();
			text    = (String) ois.readObject ();
		}
	}
}
