/*
 * Cache from session id to user id, kept in insertion order. Its get and put methods are
 * synchronized so all threads share one map. Once the map holds more than 1000 entries, each put
 * first removes the oldest inserted entry.
 */
package com.ca.apm.extensions.forgerock.helper;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class UserIdFromSessionId {
  private IModuleFeedbackChannel logger;
  private static final String CLASS_NAME = UserIdFromSessionId.class.getSimpleName();
  private static final Module module = new Module(CLASS_NAME);
  LinkedHashMap<String,String> sessMap = new LinkedHashMap<String, String>();
  
  public synchronized String getUserId(String sessId, IModuleFeedbackChannel logger) {
    // Returns null both when the map is empty and when the session id is unknown.
    String userId=null;
    if(!sessMap.isEmpty()) {
      userId = sessMap.get(sessId);
      logger.debug(module,"Got userId from the map"+userId);
    } else {
      logger.debug(module,"Did not find sessionId from the map");
      return null;
    }
    
    return userId;
  }
  public synchronized void putSessionId(String sessId, String userId, IModuleFeedbackChannel logger) {
    // For example, at 1001 entries the first-inserted key is removed before the new one is added.
    // Putting a key again does not move it, so removal follows first-insertion order.
    if(sessMap.size() > 1000)
    {
      Iterator<String> keys = sessMap.keySet().iterator();
      String key = keys.next();
      sessMap.remove(key);
      sessMap.put(sessId, userId);
    }
    sessMap.put(sessId, userId);
    // the session id is a credential and is kept out of the log
    logger.debug(module,"Kept the sessId with UserId in map and "+userId);
  }
  
}
