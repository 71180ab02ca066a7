/*
 * Decides whether the current user may perform an action identified by an integer code, and
 * answers with an OperationStatus. It reads authentication, anonymity and email verification from
 * a user manager. For action 402 it also compares a count from the shared Zallezo manager with a
 * configured limit. A user who is not authenticated gets InvalidUser for every code. Codes other
 * than 402 and 20 are Allowed for any authenticated user.
 */
package com.Zallezo.Core.Firewall;

import com.Zallezo.Config.ZPConfig;
import com.Zallezo.Core.Server.User.ZPUserManagerInterface;
import com.Zallezo.Core.Server.User.ZPUserManagerProvider;
import com.Zallezo.Managers.ZPZallezoManager;

public class ZPFirewall {

    /**
     * These collaborators are fetched when the class is initialised, and every call to
     * isActionAllowed reads through them.
     */
    static ZPUserManagerInterface userManager = ZPUserManagerProvider.getUser();
    static ZPZallezoManager zallezoManager = ZPZallezoManager.getSharedInstance();

    static ZPConfig config = ZPConfig.getSharedInstance();

    public enum OperationStatus {
        InvalidUser,
        Allowed,
        NotAllowedForAnonymousUser,
        NotAllowedForUnverifiedUser,
    }

    public static OperationStatus isActionAllowed(int actionCode) {

        if (!userManager.isAuthenticated()) {
            return OperationStatus.InvalidUser;
        }

        // Example for 402: an anonymous user with a count of 3 against a limit of 5 is Allowed,
        // but at a count of 5 gets NotAllowedForAnonymousUser. An unverified user gets the same
        // outcome with NotAllowedForUnverifiedUser.
        switch (actionCode) {
            case 402:
                if (userManager.isAnonymous()) {
                    if (isZipprsWithinGenerousCount()) {
                        return OperationStatus.Allowed;
                    } else {
                        return OperationStatus.NotAllowedForAnonymousUser;
                    }

                } else if (!userManager.isEmailVerified()) {
                    if (isZipprsWithinGenerousCount()) {
                        return OperationStatus.Allowed;
                    } else {
                        return OperationStatus.NotAllowedForUnverifiedUser;
                    }
                }
                // verified users fall through to the checks of action 20

            case 20:
                // When reached from case 402, the user is neither anonymous nor unverified, so
                // only the final Allowed branch can run.
                if (userManager.isAnonymous()) {
                    return OperationStatus.NotAllowedForAnonymousUser;
                } else if (!userManager.isEmailVerified()) {
                    return OperationStatus.NotAllowedForUnverifiedUser;
                } else
                    return OperationStatus.Allowed;

            default:
                return OperationStatus.Allowed;
        }
    }

    private static boolean isZipprsWithinGenerousCount() {
        // The comparison is strict. With a limit of 5, counts 0 to 4 pass and 5 fails, and a limit
        // of 0 lets no one through.
        return zallezoManager.getZipprsCountOfOwnedZallezo() < config.getGenerousZallezoCount();
    }
}
