import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;

/**
 * Checks a user and passcode against the server named by an agent
 * configuration: java ... examples/CheckUser.java CONFIG USER PASSCODE
 */
public class CheckUser {
    public static void main(String[] args) throws Exception {
        AuthSessionFactory factory = AuthSessionFactory.getInstance(args[0]);
        AuthSession session = factory.createUserSession();
        try {
            int status = session.check(args[1], args[2]);
            System.out.println("status: " + status + (status == 0 ? " (accepted)" : " (denied)"));
            System.out.println("message: " + session.getShell());
        } finally {
            session.close();
            factory.shutdown();
        }
    }
}
