package se.pelrabex.mt.server;

import java.util.List;

/**
 * Stand-in for the server's repository service: each row is the repository's id and name.
 */
public interface RepositoryService {

    List<Object[]> getRepositoriesById(List<Long> ids);
}
