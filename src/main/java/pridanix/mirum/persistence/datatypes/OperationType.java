/*
 * Lets ORMLite store a field that holds an Operation in a string column. On write, javaToSqlArg
 * keeps only the operation's id, and only when the operation also implements Persistent; anything
 * else is written as null. On read, resultToSqlArg takes the column's text, and sqlArgToJava is
 * then asked for the Java value. A single shared instance is handed out by getSingleton, and
 * isValidForField plus getAssociatedClassNames tie the type to Operation fields.
 */
package pridanix.mirum.persistence.datatypes;

import pridanix.mirum.operation.Operation;
import pridanix.mirum.persistence.Persistent;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class OperationType extends BaseDataType
{
	// ========================================================================
	// Class Members
	// ========================================================================
	
	private static final OperationType _singleton = new OperationType();
	
	/**
	 * Class names ORMLite matches against when it picks this data type for a field.
	 */
	private static final String[] _associatedClassNames = 
	{
		"pridanix.mirum.operation.Operation"
	};
	
	// ========================================================================
	// Class Methods
	// ========================================================================
	
	private OperationType()
	{
		// No classes are passed here; the link to Operation comes from getAssociatedClassNames and
		// isValidForField.
		super(SqlType.STRING, new Class<?>[] {});
	}
	
	/**
	 * Lets a subclass choose another SQL type and class list.
	 */
	protected OperationType(SqlType sqlType, Class<?>[] classes)
	{
		super(sqlType, classes);
	}

	public static OperationType getSingleton()
	{
		return _singleton;
	}

	@Override
	public String[] getAssociatedClassNames()
	{
		return _associatedClassNames;
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException
	{
		// Do nothing
		return null;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException
	{
		try
		{
			// A value that is not an Operation throws ClassCastException, which the catch below
			// wraps as SQLException; null passes the cast and falls to the else branch.
			Operation<?> operation = (Operation<?>) javaObject;
			
			// Only persistent operations have a stored id, so transient ones and null become a
			// null column.
			if(operation instanceof Persistent)
				return operation.getId();
			else
				return null;
		} catch(Exception e)
		{
			throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
		}
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException
	{
		// Any default value declared on the column is rejected.
		throw new SQLException("Default values for Operation types are not supported");
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException
	{
		// The column is read as text, matching the STRING type.
		return results.getString(columnPos);
	}
	
	@Override
	public boolean isValidForField(Field field)
	{
		// Accepts fields declared as Operation or any subtype of it.
		return Operation.class.isAssignableFrom(field.getType());
	}

	// ========================================================================
	// Accessors
	// ========================================================================

	@Override
	public boolean isComparable()
	{
		return false;
	}
	
	@Override
	public boolean isAppropriateId()
	{
		// Fields of this type cannot serve as the table's id column.
		return false;
	}
	
	@Override
	public Class<?> getPrimaryClass()
	{
		return Operation.class;
	}
}
