/*
 * Records a resource's href, type, length and md5 as final fields and orders resources by length.
 */
package pridanix.mirum.model.vo;

public class Resource implements Comparable<Resource>
{
	public final String href;
	public final String type;
	public final int    length;
	public final String md5;

	public Resource (String href, String type, int length, String md5)
	{

		this.href   = href;
		this.type   = type;
		this.length = length;
		this.md5 	= md5;
	}
	
	// Orders larger resources first; null sorts last.
	@Override
	public int compareTo (Resource another)
	{
		// With lengths 500 and 200 the result is -1; with 200 and 500 it is 1. Equal lengths give
		// 0, and a null argument gives 1.
		if (another != null && length >= another.length)
		{
			return (length > another.length)? -1 : 0;
		}
		else
			return 1;
	}
}
