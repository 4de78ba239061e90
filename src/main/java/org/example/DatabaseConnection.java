/*
 * Opens a new JDBC connection on each call and rereads its settings every time, so each caller
 * owns the connection it gets back and must close it.
 */
package org.example;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DatabaseConnection {
    public static Connection getConnection() throws SQLException {
        // JDBC url, user and password from db.properties on the classpath
        Properties settings = new Properties();
        try (InputStream input = DatabaseConnection.class.getResourceAsStream("/db.properties")) {
            settings.load(input);
        } catch (IOException e) {
            // A read failure is rethrown as SQLException, so callers only have to handle one
            // checked exception type.
            throw new SQLException("Cannot read db.properties", e);
        }
        return DriverManager.getConnection(settings.getProperty("url"),
                settings.getProperty("user"), settings.getProperty("password"));
    }
}
