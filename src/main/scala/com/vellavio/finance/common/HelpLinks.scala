package com.vellavio.finance.common

object HelpLinks {
  /**
   * Base each help page name is appended to.
   */
  val helpLinkPrefix = "https://helpdocs.example/wiki/display/V6/"
  val Quandl = helpLinkPrefix + "Quandl"
  /**
   * Plus signs stand for spaces.
   */
  val MonteCarlo = helpLinkPrefix + "Monte+Carlo+Simulation"
}
