/*
 * Stand-in for Oracle's error codes in the H2 stand-in for Oracle: the cartridge's code tells some errors apart by
 * their Oracle codes (ORA-00942 table or view does not exist, ORA-00001 unique constraint violated).
 */
package oraclestub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Wraps an H2 connection, and the statements and result sets it gives, so that the SQL errors thrown carry Oracle's
 * error code (and message prefix) where H2 has its own for the same error.
 */
public class OracleErrors implements InvocationHandler {

    /** H2 error code to Oracle error code. */
    private static final Map<Integer, Integer> CODES = Map.of(
            42102, 942,     // table or view not found
            42103, 942,
            42104, 942,
            23505, 1);      // unique index or primary key violation

    private final Object target;

    private OracleErrors(Object target) {
        this.target = target;
    }

    public static Connection wrap(Connection connection) {
        return (Connection) wrap(connection, Connection.class);
    }

    private static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(OracleErrors.class.getClassLoader(), new Class<?>[] {type},
                new OracleErrors(target));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException && CODES.containsKey(((SQLException) cause).getErrorCode())) {
                int code = CODES.get(((SQLException) cause).getErrorCode());
                throw new SQLException(String.format("ORA-%05d: %s", code, cause.getMessage()),
                        ((SQLException) cause).getSQLState(), code, cause);
            }
            throw cause;
        }
        Class<?> type = method.getReturnType();
        boolean jdbc = type.isInterface() && type.getName().startsWith("java.sql.")
                && !method.getName().equals("unwrap");
        return jdbc && result != null ? wrap(result, type) : result;
    }
}
