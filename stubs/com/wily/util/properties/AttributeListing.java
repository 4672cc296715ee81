// Stand-in for the Introscope agent's AttributeListing (tracer parameters), written for this project.
package com.wily.util.properties;

public class AttributeListing {
}
