/*
 * Maps each backup type to a string alias and a name prefix, and resolves a type back from either
 * its constant name or that alias.
 */
package com.dorrinia.workspace.backup;

/**
 * Backup types, each with a string alias and a name prefix.
 */
public enum BackupType
{
	FULL( "backupTypeFull" ),
	DIFFERENTIAL( "backupTypeDifferential" ),
	MIRROR( "backupTypeMirror" ),
	MIGRATE_FULL( "backupTypeMigrateFull" ),
	MIGRATE_DIFFERENTIAL( "backupTypeMigrateDifferential" );

	private String stringRepresentation;

	BackupType( String stringRepresentation )
	{
		this.stringRepresentation = stringRepresentation;
	}

	public String getStringRepresentation()
	{
		return stringRepresentation;
	}

	/**
	 * Accepts either form, e.g. both "MIRROR" and "backupTypeMirror" give MIRROR; any other value,
	 * null included, matches nothing and throws IllegalArgumentException.
	 */
	public static BackupType getValue( String value )
	{
		for ( BackupType current : BackupType.values() )
		{
			if ( current.name().equals( value ) || current.stringRepresentation.equals( value ) )
			{
				return current;
			}
		}

		throw new IllegalArgumentException( String.format( "No such value %s", value ) );
	}

	public String prefix()
	{
		switch ( this )
		{
		case FULL:
			return "F";
		case DIFFERENTIAL:
			return "D";
		case MIRROR:
			return "C";
		case MIGRATE_FULL:
			return "migration_full_";
		case MIGRATE_DIFFERENTIAL:
			return "migration_differential_";
		}
		// Reached only if a constant has no case above; every current constant returns earlier.
		return "Error";
	}

	public boolean isMigrationType()
	{
		return this == MIGRATE_DIFFERENTIAL || this == MIGRATE_FULL;
	}
}
