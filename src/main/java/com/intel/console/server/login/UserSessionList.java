package com.intel.console.server.login;

import com.intel.console.server.bean.login.UserLoginSession;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.servlet.http.HttpSession;

public class UserSessionList {

    static class UserSession {

        final int userType;
        final String userName;
        final String clientIp;
        /**
         * The HttpSession is held weakly, so this list does not keep ended sessions alive. Entries
         * whose session was collected are pruned on the next add.
         */
        final WeakReference<HttpSession> httpSession;

        UserSession(int userType, String userName, String clientIp, HttpSession httpSession) {
            this.userType = userType;
            this.userName = userName;
            this.clientIp = clientIp;
            this.httpSession = new WeakReference<>(httpSession);
        }
    }

    /**
     * All access to this list happens while holding the list's own lock.
     */
    private final int maxSessionPerUser;
    private final List<UserSession> userSessionList;

    public UserSessionList(int maxSessionPerUser) {
        this.maxSessionPerUser = maxSessionPerUser;
        this.userSessionList = new LinkedList<>();
    }

    /**
     * Add one session into list for one user
     *
     * @param userType    user type
     * @param userName    user name
     * @param clientIp    client ip address
     * @param httpSession http session
     * @return return oldest sessions if exceed maximum session number
     */
    public List<HttpSession> addUserSession(int userType, String userName, String clientIp, HttpSession httpSession) {

        List<HttpSession> sessionList = new LinkedList<>();

        synchronized (userSessionList) {
            // add current session to list
            userSessionList.add(new UserSession(userType, userName, clientIp, httpSession));

            // scan all sessions and prune expired ones
            for (Iterator<UserSession> it = userSessionList.iterator(); it.hasNext(); ) {
                UserSession userSession = it.next();
                HttpSession httpSession2 = userSession.httpSession.get();
                if (httpSession2 == null) {
                    // remove the entry from list if the session is not valid
                    it.remove();
                } else if (userType == userSession.userType && userName != null && userName.equals(userSession.userName)) {
                    // Matches are collected in insertion order, oldest first, and they include the
                    // session just added. A match requires both the same user type and the same
                    // non-null name.
                    sessionList.add(httpSession2);
                }
            }
        }

        // One user has a maximum number of session
        if (sessionList.size() > maxSessionPerUser) {
            // Returns the oldest sessions beyond the limit. For example, with a limit of 2 and 3
            // matching sessions, only the first is returned. The result is a view of a local list,
            // so it can be used outside the lock.
            return sessionList.subList(0, sessionList.size() - maxSessionPerUser);
        }

        // Returns null rather than an empty list when the user is within the limit.
        return null;
    }

    /**
     * Remove one session from user session list
     *
     * @param httpSession HttpSession need to be removed from list
     */
    public void removeUserSession(HttpSession httpSession) {
        synchronized (userSessionList) {
            for (Iterator<UserSession> it = userSessionList.iterator(); it.hasNext(); ) {
                UserSession userSession = it.next();
                // Sessions are compared by identity, and only the first match is removed.
                if (userSession.httpSession.get() == httpSession) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Looks for a DcmUserPrincipal carrying userId in the subject stored on the session. Any
     * failure counts as no match, for example getAttribute throwing on an invalidated session.
     */
    private boolean isUserSession(HttpSession httpSession, int userId) {
        try {
            Subject subject = (Subject) httpSession.getAttribute("javax.security.auth.subject");
            if (subject != null) {
                Set<DcmUserPrincipal> userPrincipals = subject.getPrincipals(DcmUserPrincipal.class);
                if (!userPrincipals.isEmpty()) {
                    for (DcmUserPrincipal up : userPrincipals) {
                        if (up.hasUserId(userId)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Silently ignore; the session is treated as not belonging to the user.
        }
        return false;
    }

    /**
     * Get all current sessions of the given user
     *
     * @param userId user id
     * @return get all current sessions of given user
     */
    public List<HttpSession> getUserSessions(int userId) {
        // Unlike addUserSession, this matches by principal user id rather than by user type and
        // name.
        synchronized (userSessionList) {
            return userSessionList.stream()
                    // get session from weak reference
                    .map(userSession -> userSession.httpSession.get())
                    // remove null session
                    .filter(Objects::nonNull)
                    // remove sessions whose subject is not the user
                    .filter(httpSession -> isUserSession(httpSession, userId))
                    // collect to list
                    .collect(Collectors.toList());
        }
    }

    public List<UserLoginSession> getUserLoginSessions(HttpSession curSession, int userId) {
        synchronized (userSessionList) {
            return userSessionList.stream()
                    // get session from weak reference
                    .map(userSession -> {
                        HttpSession httpSession = userSession.httpSession.get();
                        if (httpSession == null) {
                            return null;
                        }
                        if (isUserSession(httpSession, userId)) {
                            // The flag marks the entry whose session is curSession, compared by
                            // identity.
                            return new UserLoginSession(userSession.clientIp, new Date(httpSession.getCreationTime()), curSession == httpSession);
                        } else {
                            return null;
                        }
                    })
                    // remove null session
                    .filter(Objects::nonNull)
                    // collect to list
                    .collect(Collectors.toList());
        }
    }
}
