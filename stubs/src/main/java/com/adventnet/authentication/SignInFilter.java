// Stand-in for the server's sign-in: puts the signed-in user's domain into the session, as the sign-in page does.
package com.adventnet.authentication;

import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SignInFilter implements Filter {
    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Principal principal = ((HttpServletRequest) request).getUserPrincipal();
        if (principal != null) {
            Map<String, Object> user = MickeyLiteUtil.getUser(principal.getName(), null);
            if (user != null && user.get("DOMAINNAME") != null) {
                ((HttpServletRequest) request).getSession().setAttribute("domainName", user.get("DOMAINNAME"));
            }
        }
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
