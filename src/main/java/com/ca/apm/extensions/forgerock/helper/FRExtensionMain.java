/*
 * Agent service that, on start, gets the extension directory from the service parameters and
 * stores the path of "bundle.properties" inside it in a static field, which getBundlePath returns.
 * The path and logger are static, so getBundlePath returns null until a start has found the
 * directory. IAgentService_stopService needs the logger that the start call set.
 */
package com.ca.apm.extensions.forgerock.helper;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IDynamicService;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.io.ExtendedFile;

import java.io.File;
import java.util.Map;

public class FRExtensionMain implements IDynamicService {
	
	private static IModuleFeedbackChannel logger;
	private static final Module module = new Module("FRExtensionMain");

	private static String extnBundle;
	
	public void IAgentService_startService(IAgent agent, Map parameters) throws Exception {
		
		logger = agent.IAgent_getModuleFeedback();
		logger.debug(module, "Forgerock Extension Main Service is starting.");
		
        ExtendedFile extensionDir = agent.IAgent_getExtensionAdministrator().getExtensionDirectoryFromServiceParameters(parameters);
        if (extensionDir == null)
        {
            logger.error(module, "Cannot determine extension directory. Forgerock Extension Service terminated.");
            return;
        }
        
        // For example, the directory /opt/ext gives /opt/ext/bundle.properties where the separator
        // is '/'.
        extnBundle = extensionDir.getAbsolutePath() + File.separator + "bundle" + ".properties";
        
	}

	public void IAgentService_stopService(IAgent agent) throws Exception {
	
		logger.debug(module, "Forgerock Extension Service is being stopped." );
		
	}

	public int IAgentService_getServiceVersion() {
		return 2;  
	}
	
	public static String getBundlePath() {
		return extnBundle;
	}

}
