package se.pelrabex.extensions.datasources;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.ui.Shell;

/**
 * Stand-in for the host application's local repository interface: the members the plug-in
 * implements and the host example calls.
 */
public interface LocalDataSource {

    void move(File newParent) throws IOException;

    File getDirectory();

    String getName();

    boolean isOpen();

    void create(String name, String configXML, File defaultColorProfile, UserIdentity userIdentity) throws Exception;

    void open();

    void close();

    Connection createConnection() throws SQLException;

    void update(Shell shell);

    boolean isUpdated();

    <T> T getService(Class<T> serviceInterface);
}
