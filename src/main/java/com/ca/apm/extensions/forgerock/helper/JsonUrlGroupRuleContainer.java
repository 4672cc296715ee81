/*
 * Ordered list of JsonUrlRule pairs in which matchFirstRule returns the first rule, in insertion
 * order, whose URL pattern is found in a given URL. A shared instance is available through
 * getInstance, and separate instances can also be constructed.
 */
package com.ca.apm.extensions.forgerock.helper;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.regex.Pattern;

public class JsonUrlGroupRuleContainer
{

  private static JsonUrlGroupRuleContainer singleton = new JsonUrlGroupRuleContainer();
  private LinkedList list;

  public static JsonUrlGroupRuleContainer getInstance()
  {
    return singleton;
  }

  public JsonUrlGroupRuleContainer()
  {
    list = new LinkedList();
  }

  /**
   * Both strings are compiled as regexes. Invalid syntax throws PatternSyntaxException before
   * anything is added. Duplicate rules are allowed.
   */
  public void add(String urlPattern, String jsonPattern) throws UnsupportedEncodingException
  {
    list.add(new JsonUrlRule(Pattern.compile(urlPattern), Pattern.compile(jsonPattern)));
  }

  public void clear()
  {
    list.clear();
  }

  public int size()
  {
    return list.size();
  }

  /**
   * Linear scan in insertion order. For example, if rules for "/json" and "/json/authenticate" are
   * both added, "/json/authenticate?x" returns whichever was added first. An empty list gives
   * null.
   */
  public JsonUrlRule matchFirstRule(String url)
  {
    ListIterator iter = list.listIterator();
    JsonUrlRule rule;

    while (iter.hasNext())
    {
      rule = (JsonUrlRule) iter.next();

      if (rule.matchesUrl(url))
      {
        return rule;

      }
    }
    return null;
  }

  @Override
  public String toString()
  {
    // Lists each rule after its zero-based index in brackets, with a space after each rule.
    StringBuffer result = new StringBuffer();
    result.append("JsonUrlGroupRuleContainer("); //$NON-NLS-1$
    int index = 0;
    JsonUrlRule rule;

    ListIterator iter = list.listIterator();
    while (iter.hasNext())
    {
      result.append('[');
      result.append(Integer.toString(index));
      result.append("]: "); //$NON-NLS-1$
      rule = (JsonUrlRule) iter.next();
      result.append(rule);
      result.append(' ');
      ++index;
    }

    return result.toString();
  }

}
