/*
 * Clears an alarm on callback: a POST naming one fixed product and the action clear must carry an
 * API key that ITOMSecurityUtil accepts for its request_callback_key entry. The alarm given by the
 * source and entity parameters is then cleared as user System. Any other product or action is
 * ignored, a rejected key is only logged, and no response body is ever written.
 */
package com.calvodex.opmanager.servlet;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TPIActionServlet  extends HttpServlet {
        
    /**
     * Logger receiving the INFO entry for a rejected callback key.
     */
    public static final Logger TPILOGERR  = Logger.getLogger("com.adventnet.opmanager.tpilogerr");
    
    @Override
    public void doPost(final HttpServletRequest req, final HttpServletResponse res)
    throws ServletException, IOException {
        String apiKey = req.getParameter("apiKey");
        String productName = req.getParameter("productName");
        String action = req.getParameter("action");
        if("SDPRESTAPI".equals(productName) && "clear".equals(action)) {
            String entity = req.getParameter("entity");
            String source = req.getParameter("source");
            if(ITOMSecurityUtil.getInstance().isValidAuthKey(productName,"request_callback_key",apiKey)) {
                new OpManagerServerUtil().actionForClearOrDeleteAlarm(source, entity,"Clear","System");
            } else {
                TPILOGERR.log(Level.INFO,"SDP ::Inavlid apiKey in Request call back URL");
            }
        }
    } 
 }
