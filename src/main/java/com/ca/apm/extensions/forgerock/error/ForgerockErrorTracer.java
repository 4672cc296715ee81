/*
 * Turns traced invocations whose first parameter is a ForgeRock HTTP Response with a 4xx or 5xx
 * status into blame-point faults. ITracer_finishTrace reads the status code and reason phrase by
 * reflection and keeps the code in a per-thread value. It also records hasFault and faultMessage
 * on the InvocationData. constructTransactionElement then adds that code to the metric name.
 * updateCustomMetricsIfAny reads the two flags back to send fault snapshots and raise the fault
 * metric. Nothing is done at trace start; all work happens at finish.
 */
package com.ca.apm.extensions.forgerock.error;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.feature.ErrorFeature;
import com.wily.introscope.agent.feature.FaultFeature;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ProbeInformation;
import com.wily.introscope.agent.trace.cas.IBlameTransactionElement;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.agent.trace.hc2.WilyTransactionElement;
import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class ForgerockErrorTracer extends BlamePointTracer
{

  /**
   * Suffix for the faults metric built in constructTransactionElement, giving names such as
   * "Login:404 Responses Per Interval".
   */
  private static String fFaultsMetricName = "Responses Per Interval"; //$NON-NLS-1$
  /**
   * Status code of the last Response seen on the current thread; written in ITracer_finishTrace
   * and read in constructTransactionElement.
   */
  private final ThreadLocal<String> errorCode = new ThreadLocal<String>();

  private static final String CLASS_NAME = ForgerockErrorTracer.class.getSimpleName();
  private static final Module module = new Module(CLASS_NAME);
  private IModuleFeedbackChannel logger;



  public ForgerockErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
          Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
    logger = agent.IAgent_getModuleFeedback();
  }

  /**
   * Left empty so the blame point is started only from ITracer_finishTrace, and only for a
   * faulting response that has a reason phrase.
   */
  @Override
  public final void ITracer_startTrace(int tracerIndex, InvocationData data)
  {

  }

  @Override
  public final void ITracer_finishTrace(int tracerIndex, InvocationData data)
  {
    logger.debug(module, "finishTrace start"); //$NON-NLS-1$
    try
    {
      // Default of false so that the Boolean unboxing in updateCustomMetricsIfAny never meets a
      // null value.
      data.put("hasFault", false); //$NON-NLS-1$
      Object promiseResult = data.getInvocationParameterAsObject(0);
      // The class is compared by exact name, so a subclass of Response does not match and is not
      // inspected.
      if (promiseResult != null && promiseResult.getClass().getName()
              .equals("org.forgerock.http.protocol.Response")) //$NON-NLS-1$
      {
        Object responseStatus = promiseResult.getClass().getMethod("getStatus").invoke(promiseResult); //$NON-NLS-1$
        if (responseStatus != null)
        {
          Object obErrorCode = responseStatus.getClass().getMethod("getCode").invoke(responseStatus); //$NON-NLS-1$
          // The code is kept as text so the range check below can test its first digit; for
          // example, 404 becomes "404", which starts with "4".
          errorCode.set(obErrorCode.toString());
          // If the error is in the 400/500 range
          if (errorCode.get().startsWith("4") || errorCode.get().startsWith("5")) //$NON-NLS-1$ //$NON-NLS-2$
          {
            String errorPhrase = (String) responseStatus.getClass().getMethod("getReasonPhrase") //$NON-NLS-1$
                    .invoke(responseStatus);
            data.put("hasFault", true); //$NON-NLS-1$
            // A fault with no reason phrase is still flagged and finished, but no blame point is
            // started and no error snapshot is sent.
            if (errorPhrase != null)
            {
              data.put("faultMessage", errorPhrase); //$NON-NLS-1$
              super.doStartBlamePointTrace(tracerIndex, data);
              ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorPhrase, super.getAgent());
              ErrorFeature.decorateTransactionsWithError(data, errorPhrase);
            }
            // Runs for every 4xx or 5xx response, whether or not a reason phrase was found.
            super.ITracer_finishTrace(tracerIndex, data);
          }
        }
      }
      logger.debug(module, "finishTrace end"); //$NON-NLS-1$
    }
    catch (Exception e)
    {
      // Reflection failures, such as a missing getStatus or getCode method, are logged here and
      // not rethrown.
      logger.error("Exception in finishTrace", e); //$NON-NLS-1$
    }


  }



  /**
   * Records where this element's trace cursor starts. The cast means elementData must be an
   * InvocationData, or a ClassCastException is thrown.
   */
  public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
  {
    InvocationData data = (InvocationData) elementData;
    data.setStartCursorAt(element, tracerIndex);
  }

  protected WilyTransactionElement constructTransactionElement(Object key, String metricName,
          int blameStatus, boolean isStartTrace, ITransactionElement parent,
          IBlameTransactionElement previous, IBlameTransactionElement start,
          ProbeInformation probeInformation)
  {
    // The metrics map is passed on empty.
    Map metrics = new HashMap(1);
    if (this.errorCode.get() != null)
    {
      // For example, metricName "Frontend|Login" with code 401 becomes "Frontend|Login:401 ", and
      // the faults metric becomes "Frontend|Login:401 Responses Per Interval".
      metricName = metricName + ":" + errorCode.get() + " "; //$NON-NLS-1$ //$NON-NLS-2$
    }
    AgentMetric[] faultMetric = createErrorsMetric(metricName + fFaultsMetricName);

    return FaultFeature.createFaultedBlameTransactionElement(key, metricName, blameStatus,
            isStartTrace, parent, previous, start, metrics, null, null, null, null, null,
            probeInformation, faultMetric, false, false, false);
  }

  protected void updateCustomMetricsIfAny(WilyTransactionElement wilyTransactionElement,
          InvocationData data)
  {
    logger.debug(module, "updateCustomMetricsIfAny start"); //$NON-NLS-1$

    // Depends on ITracer_finishTrace having stored hasFault for this data; a missing entry would
    // throw a NullPointerException when unboxed.
    boolean hasFault = (Boolean) data.get("hasFault"); //$NON-NLS-1$
    if (hasFault)
    {
      String faultMessage = (String) data.get("faultMessage"); //$NON-NLS-1$
      if (faultMessage != null)
      {
        FaultFeature.constructAndSendFaultSnapshotToServer(data, faultMessage, getAgent());
        FaultFeature.decorateTransactionsWithFault(data, faultMessage);
      }
      // The fault metric is raised even when no fault message was stored.
      FaultFeature.incrementFaultMetric(data);
    }
    logger.debug(module, "updateCustomMetricsIfAny end"); //$NON-NLS-1$
  }

}
