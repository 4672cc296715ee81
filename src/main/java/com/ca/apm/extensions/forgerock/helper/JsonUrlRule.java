/*
 * Immutable pair of compiled regexes: one selects URLs and the other extracts a user id from a
 * JSON body. findUserId returns the text after the last '=' in the first JSON match. Equality and
 * hashCode both use the two patterns.
 */
package com.ca.apm.extensions.forgerock.helper;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JsonUrlRule
{
  private final Pattern urlPattern;
  private final Pattern jsonPattern;

  public JsonUrlRule(Pattern urlPattern, Pattern jsonPattern)
  {
    this.urlPattern = urlPattern;
    this.jsonPattern = jsonPattern;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder("JsonUrlRule(urlPattern=\"") //$NON-NLS-1$
            .append(urlPattern.toString()).append("\", jsonPattern=\"") //$NON-NLS-1$
            .append(jsonPattern.toString()).append("\")"); //$NON-NLS-1$
    return builder.toString();
  }

  public Pattern getUrlPattern()
  {
    return urlPattern;
  }

  public Pattern getJsonPattern()
  {
    return jsonPattern;
  }


  /**
   * Uses find rather than matches, so the pattern may match any part of the URL, for example
   * "/json" inside "/am/json/sessions".
   */
  public boolean matchesUrl(String url)
  {
    Matcher matcher = urlPattern.matcher(url);
    return matcher.find();
  }

  public boolean matchesJson(String url)
  {
    Matcher matcher = urlPattern.matcher(url);
    return matcher.matches();
  }

  public String findUserId(String json)
  {
    Matcher matcher = jsonPattern.matcher(json);
    if (matcher.find())
    {
      // For example, a first match of "userId=alice" gives "alice". A match with no '=' gives
      // index -1 + 1 = 0, so the whole match is returned.
      return matcher.group().substring(matcher.group().lastIndexOf('=') + 1);

    }
    else
    {
      return null;
    }

  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof JsonUrlRule))
    {
      return false;
    }
    else
    {
      JsonUrlRule that = (JsonUrlRule) obj;
      if (this.urlPattern.equals(that.urlPattern) && this.jsonPattern.equals(that.jsonPattern))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  @Override
  public int hashCode()
  {
    // The hash is built from the same two fields that equals compares.
    Pattern[] values = {this.urlPattern, this.jsonPattern};
    return Arrays.hashCode(values);
  }
}
