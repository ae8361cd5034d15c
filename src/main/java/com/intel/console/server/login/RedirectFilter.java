/*
 * Servlet filter that inspects query strings and request paths. A query of exactly entityid=N
 * resolves entity N's path and stores it under the session id, to be read once later through
 * getSessionRedirectInfo or getRedirectEntity. The query takesnapshot or tss triggers a layout
 * snapshot for admin or power users. A request path containing "goto" is answered with a redirect
 * to the part before it.
 */
package com.intel.console.server.login;

import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.LayoutSnapshotManager;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RedirectFilter implements Filter {

    /**
     * Used with matches(), so the whole lowercased query must be entityid followed by digits:
     * "EntityId=42" matches, "entityid=42&x=1" does not.
     */
    private static final Pattern entityPattern = Pattern.compile("entityid=(\\d+)");
    private static final String TAKE_SNAPSHOT = "takesnapshot";
    private static final String TAKE_SNAPSHOT_ABBREV = "tss";

    //Used to store session and entity info
    private static ConcurrentHashMap<String, String> sessionPathMap = new ConcurrentHashMap<>();

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String param = httpRequest.getQueryString();
        if (null != param) {
            HttpSession session = httpRequest.getSession();
            param = param.toLowerCase();

            Matcher m = entityPattern.matcher(param);
            if (m.matches()) {
                int entityId = Integer.valueOf(m.group(1));
                try {
                    IdName[] path = DcModel.getEntityPath(entityId);
                    // Stored form is the entity id, a comma, then the path ids joined by "_";
                    // entity 42 with path ids 1, 5, 42 gives "42,1_5_42".
                    String res = entityId + ",";

                    for (int i = 0; i < path.length; i++) {
                        if (i != 0) {
                            res += "_";
                        }
                        res += path[i].getId();
                    }

                    sessionPathMap.put(session.getId(), res);
                } catch (Exception e) {
                    // If the path cannot be resolved, "0" is stored so the later reader lands on
                    // the root.
                    sessionPathMap.put(session.getId(), "0");//go to root
                }
            } else {
                // Any other query is checked for the snapshot keywords, and the snapshot runs only
                // for an admin or power user.
                if ((param.equals(TAKE_SNAPSHOT) || param.equals(TAKE_SNAPSHOT_ABBREV)) &&
                        UserMgmtHandler.isAdminOrPowerUser(httpRequest)) {
                    LayoutSnapshotManager.getInstance().takeSnapshot();
                }
            }
        }

        // Redirect 'goto' urls to the part of the path before 'goto'
        String url = httpRequest.getRequestURI().replace("?","");
        if (url != null) {
            // "/app/goto/x" redirects to "/app/", cutting at the first "goto" anywhere in the
            // path.
            int index = url.indexOf("goto");
            if (index != -1) {
                url = url.substring(0, index);
                httpResponse.sendRedirect(url);
            }
        }
    }

    public void init(FilterConfig fConfig) throws ServletException {
    }

    /**
     * Remove redirect infor from session map and return the entity path
     *
     * @param sessionId id of the session
     * @return String like: entityId,id1_id2_id3...
     */
    public static String getSessionRedirectInfo(String sessionId) {
        // The entry is removed when read, so each stored path is delivered once; a session with no
        // entry gets an empty string.
        if (sessionPathMap.containsKey(sessionId)) {
            String info = sessionPathMap.get(sessionId);
            sessionPathMap.remove(sessionId);
            return info;
        }
        return "";
    }

    public static String getRedirectEntity(HttpServletRequest req) {
        HttpSession session = req.getSession();

        if (session != null) {
            return getSessionRedirectInfo(session.getId());
        }

        return "";
    }
}
