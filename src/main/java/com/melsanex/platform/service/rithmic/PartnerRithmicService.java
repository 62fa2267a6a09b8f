/*
 * Sets up a Rithmic service of the TOP_STEP type and replaces the base environment list with paper
 * trading plus the TOP_STEP regional environments.
 */
package com.melsanex.platform.service.rithmic;

import com.melsanex.platform.common.Enums.ServiceType;

public class PartnerRithmicService extends RithmicServiceBase {

  public PartnerRithmicService() {
    super(ServiceType.TOP_STEP);
    setEnvironments(REnv.PAPER_TRADING, REnv.TOP_STEP_CHICAGO, REnv.TOP_STEP_EUROPE, REnv.TOP_STEP_FRANKFURT, REnv.TOP_STEP_SAO_PAOLO, REnv.TOP_STEP_SINGAPORE, REnv.TOP_STEP_TOKYO);
  }
}
