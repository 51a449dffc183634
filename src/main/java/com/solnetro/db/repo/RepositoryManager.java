package com.solnetro.db.repo;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps every registered repository and reloads them incrementally, one round at a time.
 */
public class RepositoryManager {
	static Logger logger = LoggerFactory.getLogger(RepositoryManager.class);
	static volatile RepositoryManager instance = null;

	/**
	 * Epoch milliseconds: the start of the last reload round, or the creation of the manager.
	 */
	public static long lastModifyTime;

	ArrayList<Repository> repositories = new ArrayList<>();

	private RepositoryManager() {
		lastModifyTime = System.currentTimeMillis();
	}

	public static RepositoryManager getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new RepositoryManager();
		}
	}

	/**
	 * Keeps the repository for the reload rounds and loads it in full at once.
	 */
	public synchronized void addRepository(Repository repository) {
		repositories.add(repository);
		repository.reload(true);
	}

	/**
	 * One round: every repository reads the rows changed since the last round began.
	 */
	public synchronized void reload() {
		long roundStart = System.currentTimeMillis();
		for (Repository repository : repositories) {
			logger.debug("reloading {}", repository.getTableName());
			repository.reload(false);
		}
		lastModifyTime = roundStart;
	}
}
