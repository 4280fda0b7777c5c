/*
 * Describes a layout: its type, cells per line, cell aspect ratio, margins, gutter, background
 * colour or image, islands and card templates.
 */
package pridanix.mirum.model.vo;

import java.util.List;

public class LayoutDescriptor extends EntityDescriptor
{
	public String                        layoutType      		= null;
	public Integer                       cellsPerLine    	    = null;
	/**
	 * Boxed types let null stand for an unset value, distinct from zero.
	 */
	public Float						 cellAspectRatio	    = null;
	public String                        lateralMargin   	 	= null;
	public String                        topMargin       		= null;
	public String                        gutter          		= null;
	public Integer                       backgroundColor 		= null;
	public Boolean                       useBackgroundImage = null;
	public List<IslandDescriptor>        islands                 = null;
	public List<CardTemplateDescriptor>  cardTemplates  = null;
}
