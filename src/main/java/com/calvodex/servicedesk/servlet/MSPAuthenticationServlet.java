/*
 * Handles the "generateOTP" GET action on /servlet/AuthenticationServlet itself and passes every
 * other request to the parent servlet. The login name is lowercased and passed, with a resource
 * bundle built from the request, to generateAndSendOTP. The returned JSON is written as UTF-8. An
 * SDPAPIException is written through AuthenticationUtil, and any other exception is reported as
 * error code 4004.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MSPAuthenticationServlet extends AuthenticationServlet{

    private static Logger logger = Logger.getLogger(MSPAuthenticationServlet.class.getName());

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String uri = SecurityUtil.getRequestPath(request);
        logger.log(Level.INFO,"MSPAuthenticationServlet doGet invoked");
        try
        {
            if (uri.equals("/servlet/AuthenticationServlet")) {
                String action = request.getParameter("action");
                // A missing action is treated as empty, so the request falls through to the parent
                // handler.
                action = action == null ? "" : action.trim();
                if ("generateOTP".equals(action)) {
                    String otploginname = request.getParameter("loginName");
                    // A missing loginName throws a NullPointerException here, which the generic
                    // handler turns into error 4004.
                    otploginname = otploginname.toLowerCase();
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    JSONObject responseJson = MSPDeskUtil.getInstance().generateAndSendOTP(otploginname,bnd);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(responseJson.toString());
                    out.close();
                    // Returning here stops super.doGet from also handling a response that has
                    // already been written and closed.
                    return;
                }
            }
        }catch(SDPAPIException ex ){
            AuthenticationUtil.writeResponse( response , ex );
            return;
        }catch (Exception e){
            e.printStackTrace();
            AuthenticationUtil.writeResponse( response , new SDPAPIException(4004) );
            return;
        }
        // Reached for other paths, for other actions, and after the try block completes without
        // returning.
        super.doGet(request,response);
    }
}
