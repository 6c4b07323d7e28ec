/*
 * Records the outcome of the last backup as a status with a string alias, parsed back from its
 * constant name or that alias.
 */
package com.dorrinia.workspace.backup;

public enum LastBackupStatus
{
	NONE( "backupStatusNone" ),
	SUCCESSFUL( "backupStatusSuccessful" ),
	FAILED( "backupStatusFailed" );

	private String stringRepresentation;

	LastBackupStatus( String stringRepresentation )
	{
		this.stringRepresentation = stringRepresentation;
	}

	public String getStringRepresentation()
	{
		return stringRepresentation;
	}

	public static LastBackupStatus getValue( String value, LastBackupStatus defaultValue )
	{
		for ( LastBackupStatus current : LastBackupStatus.values() )
		{
			if ( current.name().equals( value ) || current.stringRepresentation.equals( value ) )
			{
				return current;
			}
		}

		// With no match, a non-null default is returned instead of failing, e.g. getValue("x",
		// NONE) gives NONE; only a null default makes it throw.
		if ( defaultValue != null )
		{
			return defaultValue;
		}

		throw new IllegalArgumentException( String.format( "No such value %s", value ) );
	}

	public static LastBackupStatus getValue( String value )
	{
		return getValue( value, null );
	}
}
