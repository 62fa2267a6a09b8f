package com.melsanex.platform.service.rithmic;

/**
 * The Rithmic environments (systems and gateways) a connection can log in to. A connection profile
 * stores the name(); the engine is given getEnvId(); the login screen shows toString().
 */
public enum REnv {
  PAPER_TRADING("Rithmic Paper Trading", "RITHMIC_PAPER_TRADING"),
  CHICAGO("Rithmic 01 - Chicago", "RITHMIC_01_CHICAGO"),
  RITHMIC_04_COLO("Rithmic 04 Colo", "RITHMIC_04_COLO"),
  RITHMIC_04_AURORA("Rithmic 04 - Aurora", "RITHMIC_04_AURORA"),
  SPEED_UP("Rithmic 01 - Speed Up", "RITHMIC_01_SPEED_UP"),
  EUROPE("Rithmic 01 - Europe", "RITHMIC_01_EUROPE"),
  SAO_PAOLO("Rithmic 01 - Sao Paolo", "RITHMIC_01_SAO_PAOLO"),
  SINGAPORE("Rithmic 01 - Singapore", "RITHMIC_01_SINGAPORE"),
  TOKYO("Rithmic 01 - Tokyo", "RITHMIC_01_TOKYO"),
  PAPER_CHICAGO("Rithmic Paper Trading - Chicago", "RITHMIC_PAPER_CHICAGO"),
  PAPER_EUROPE("Rithmic Paper Trading - Europe", "RITHMIC_PAPER_EUROPE"),
  PAPER_SAO_PAOLO("Rithmic Paper Trading - Sao Paolo", "RITHMIC_PAPER_SAO_PAOLO"),
  PAPER_SINGAPORE("Rithmic Paper Trading - Singapore", "RITHMIC_PAPER_SINGAPORE"),
  PAPER_TOKYO("Rithmic Paper Trading - Tokyo", "RITHMIC_PAPER_TOKYO"),
  SIMULATED("Rithmic Test (Simulated)", "RITHMIC_TEST"),
  TOP_STEP_CHICAGO("Top Step Trader - Chicago", "TOP_STEP_CHICAGO"),
  TOP_STEP_EUROPE("Top Step Trader - Europe", "TOP_STEP_EUROPE"),
  TOP_STEP_FRANKFURT("Top Step Trader - Frankfurt", "TOP_STEP_FRANKFURT"),
  TOP_STEP_SAO_PAOLO("Top Step Trader - Sao Paolo", "TOP_STEP_SAO_PAOLO"),
  TOP_STEP_SINGAPORE("Top Step Trader - Singapore", "TOP_STEP_SINGAPORE"),
  TOP_STEP_TOKYO("Top Step Trader - Tokyo", "TOP_STEP_TOKYO");

  private final String label;
  private final String envId;

  REnv(String label, String envId) {
    this.label = label;
    this.envId = envId;
  }

  /** The id the engine knows the environment by (createInstance, login). */
  public String getEnvId() { return envId; }

  @Override
  public String toString() { return label; }
}
