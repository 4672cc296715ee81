/*
 * Keeps two ordered lists of URL/JSON regex rules, one for requests and one for responses, built
 * from indexed agent properties under the jsonurl prefix. The constructor loads them from the
 * agent's properties. onChange first ages all transaction structures and then reloads the rules
 * whenever the property group changes. Each reload builds a new container for each side and
 * assigns it to a volatile field, so the match and getter methods see either the old or the new
 * complete list.
 */
package com.ca.apm.extensions.forgerock.helper;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.properties.hot.PropertyGroupListner;

public class JsonUrlGroupPropertyHandler implements PropertyGroupListner
{
  private static final String CLASS_NAME = JsonUrlGroupPropertyHandler.class.getSimpleName();
  private static final Module module = new Module(CLASS_NAME);
  /**
   * Starts empty, so matching before any rules load returns null.
   */
  private volatile JsonUrlGroupRuleContainer requestUrlGroupRuleContainer =
          new JsonUrlGroupRuleContainer();
  private volatile JsonUrlGroupRuleContainer responseUrlGroupRuleContainer =
          new JsonUrlGroupRuleContainer();

  private final IModuleFeedbackChannel feedback;
  // Example property names:
  // introscope.agent.ext.forgerock.jsonurl.request.url.0
  // introscope.agent.ext.forgerock.jsonurl.request.json.0
  // introscope.agent.ext.forgerock.jsonurl.response.url.0
  // introscope.agent.ext.forgerock.jsonurl.response.json.0
  public static final String JSON_URL_GROUP_PROPERTY =
          "introscope.agent.ext.forgerock.jsonurl"; //$NON-NLS-1$

  public JsonUrlGroupPropertyHandler(IAgent agent)
  {
    this.feedback = agent.IAgent_getModuleFeedback();
    initializeUrlGroups(agent);
  }

  @Override
  public String getKeyGroupPrefix()
  {

    return JSON_URL_GROUP_PROPERTY;
  }

  @Override
  public void onChange(IndexedProperties props)
  {
    WilyTransactionStructure.getInstance().ageAllImmediately();
    initializeUrlGroups(props);
  }

  private void initializeUrlGroups(IAgent agent)
  {
    initializeUrlGroups(agent.IAgent_getIndexedProperties());
  }

  private void initializeUrlGroups(IndexedProperties props)
  {
    try
    {
      // ".url" and ".json" are added later, giving keys such as
      // introscope.agent.ext.forgerock.jsonurl.request.url.
      String[] keys = new String[]
      {JSON_URL_GROUP_PROPERTY + ".request", JSON_URL_GROUP_PROPERTY + ".response" //$NON-NLS-1$ //$NON-NLS-2$
      };

      for (String key : keys)
      {
        // A new container is filled completely before it is published, so readers never see a
        // half-built list.
        JsonUrlGroupRuleContainer container = new JsonUrlGroupRuleContainer();
        String[] urls = props.getTrimmedIndexedProperties(key + ".url"); //$NON-NLS-1$
        String[] jsons = props.getTrimmedIndexedProperties(key + ".json"); //$NON-NLS-1$

        // When either list is missing, the empty container is still published below, which clears
        // any earlier rules for that side.
        if (urls == null || jsons == null)
        {
          // nothing to do
        }
        else if (urls.length != jsons.length)
        {
          // URLs and JSON patterns are paired by index, so lists of unequal length are rejected as
          // a whole and that side becomes empty.
          feedback.warn(module, new StringBuilder("Mis-configured agent properties: ").append(key) //$NON-NLS-1$
                  .append(".url and ").append(key) //$NON-NLS-1$
                  .append(".json must have the same number of entries").toString()); //$NON-NLS-1$
        }
        else
        {
          for (int index = 0; index < urls.length; ++index)
          {
            String url = urls[index];
            String json = jsons[index];

            // A pair with a blank or null entry is skipped with a warning while the remaining
            // pairs are kept.
            if (url == null || url.length() <= 0 || json == null || json.length() <= 0)
            {
              feedback.warn(module, new StringBuilder("Mis-configured agent properties: ") //$NON-NLS-1$
                      .append(key).append(".url.").append(index).append(" has value ") //$NON-NLS-1$ //$NON-NLS-2$
                      .append(url).append(", ").append(key).append(".json.") //$NON-NLS-1$ //$NON-NLS-2$
                      .append(index).append(" has value ").append(json) //$NON-NLS-1$
                      .append(" (both must be non-null and non-empty)").toString()); //$NON-NLS-1$
              continue;
            }

            // Compiling an invalid regex throws here; the catch below then leaves this side and
            // any side not yet processed with their previous containers.
            container.add(url, json);
          }
        }

        // swapping containers is thread-safe because reference assignment is atomic
        if (key.endsWith("request"))
        {
          requestUrlGroupRuleContainer = container;
        }
        else
        {
          responseUrlGroupRuleContainer = container;
        }

      }
    }
    catch (Exception e)
    {
      // Reporting is itself guarded: ThreadDeath is rethrown, and any other Throwable raised while
      // logging is dropped.
      try
      {
        feedback.error(module, "JsonUrlGroupPropertyHandler: Could not initialize Json URL rules"); //$NON-NLS-1$
        feedback.verbose(e);
      }
      catch (ThreadDeath td)
      {
        throw td;
      }
      catch (Throwable e1)
      {
        // No way to report this failure at
        // all
      }
    }
  }

  /**
   * Returns the first request rule, in configuration order, whose URL pattern is found in url, or
   * null if none is found.
   */
  public JsonUrlRule matchFirstRequestRule(String url)
  {
    return requestUrlGroupRuleContainer.matchFirstRule(url);
  }

  public JsonUrlRule matchFirstResponseRule(String url)
  {
    return responseUrlGroupRuleContainer.matchFirstRule(url);
  }

  public JsonUrlGroupRuleContainer getRequestUrlGroupRuleContainer()
  {
    return requestUrlGroupRuleContainer;
  }

  public JsonUrlGroupRuleContainer getResponseUrlGroupRuleContainer()
  {
    return responseUrlGroupRuleContainer;
  }

}
