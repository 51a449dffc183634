package com.solnetro.db.repo;

/**
 * A cache of one table. reload(true) reads it in full, reload(false) only the rows changed since
 * RepositoryManager.lastModifyTime.
 */
public interface Repository {
	void reload(boolean reloadAll);

	String getTableName();
}
