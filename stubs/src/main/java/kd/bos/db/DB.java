// Stand-in for the host platform: raw SQL, run on an in-memory H2 database.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.exception.KDException;

public class DB {

    private static Connection connection;

    /**
     * Runs the SQL; every route goes to the same database.
     */
    public static boolean execute(DBRoute route, String sql) {
        try (Statement st = connection().createStatement()) {
            return st.execute(sql);
        } catch (SQLException e) {
            throw new KDException("SQL failed: " + sql, e);
        }
    }

    /**
     * Opens the database on first use and runs the table script schema.sql from the classpath,
     * as the host deploys an app's tables.
     */
    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            String url = System.getProperty("kd.db.url", "jdbc:h2:mem:tmc;DB_CLOSE_DELAY=-1");
            Connection conn = DriverManager.getConnection(url);
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("schema.sql");
                 Statement st = conn.createStatement()) {
                if (in != null) {
                    String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    for (String stmt : script.split(";")) {
                        if (!stmt.trim().isEmpty()) {
                            st.execute(stmt);
                        }
                    }
                }
            } catch (IOException e) {
                conn.close();
                throw new KDException("cannot read schema.sql", e);
            } catch (SQLException e) {
                conn.close();
                throw e;
            }
            connection = conn;
        }
        return connection;
    }
}
