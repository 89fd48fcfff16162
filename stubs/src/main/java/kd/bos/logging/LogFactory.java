// Stand-in for the host platform: loggers that print to System.err.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            @Override
            public void info(String fmt, Object... args) {
                // Each {} is replaced in turn by the next arg.
                StringBuilder sb = new StringBuilder();
                int from = 0;
                int i = 0;
                int at;
                while (args != null && i < args.length && (at = fmt.indexOf("{}", from)) >= 0) {
                    sb.append(fmt, from, at).append(String.valueOf(args[i++]));
                    from = at + 2;
                }
                sb.append(fmt.substring(from));
                System.err.println("[INFO] " + name + " - " + sb);
            }

            @Override
            public void error(String msg, Throwable t) {
                // Prints only the throwable's toString, no stack trace, unlike the platform's
                // logger.
                System.err.println("[ERROR] " + name + " - " + msg + " " + t);
            }
        };
    }
}
