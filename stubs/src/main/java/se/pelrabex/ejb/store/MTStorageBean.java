package se.pelrabex.ejb.store;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import se.pelrabex.mt.server.RepositoryService;

/**
 * Stand-in for the server's storage bean. It serves RepositoryService through the entity manager
 * it is given, inside the transaction its caller opened.
 */
public class MTStorageBean implements MTStorageLocal, RepositoryService {

    private EntityManager entityManager;
    private DataSource dataSource;
    private String userId;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public Object call(Set<?> sessions, ClientCall client, String service, String method, Object[] args) throws Exception {
        if (!RepositoryService.class.getSimpleName().equals(service)) {
            throw new UnsupportedOperationException("Unknown service " + service);
        }
        for (Method m : RepositoryService.class.getMethods()) {
            if (m.getName().equals(method)) {
                return m.invoke(this, args);
            }
        }
        throw new NoSuchMethodException(service + "." + method);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Object[]> getRepositoriesById(List<Long> ids) {
        List<Object[]> rows = new ArrayList<>();
        for (Long id : ids) {
            rows.addAll(entityManager
                    .createNativeQuery("SELECT id, name FROM repository WHERE id = ?")
                    .setParameter(1, id)
                    .getResultList());
        }
        return rows;
    }
}
