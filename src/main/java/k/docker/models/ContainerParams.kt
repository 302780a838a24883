/*
 * Mirrors a serialized container description, with field names matching its capitalized keys.
 * @Optional marks keys that may be absent, and @Format gives the date layout for timestamps. The
 * nested classes follow the same key-for-field rule.
 */
package k.docker.models

import java.util.Date

import k.serializing.Format
import k.serializing.Optional

data class ContainerParams(
  val Id: String,
  val Name: String,
  val HostConfig: HostCfg,
  val Mounts: List<Mount>,
  val Config: Cfg,
  val RestartCount: Int,
  @Format("ISO8601-OFFSET") val Created: Date,
  @Optional val Image: String,
  @Optional val NetworkSettings: NetSettings,
  val State: ContainerState
) {
  class HostCfg(@Optional val PortBindings: Map<String, String>)
  class Bind(val HostPort: String)
  class Mount(val Source: String, val Destination: String)
  class Cfg(@Optional val Labels: Map<String, String>, @Optional val Env: List<String>)
  class ContainerState(val Status: String, val ExitCode: Int, @Format("ISO8601-OFFSET") val StartedAt: Date, @Format("ISO8601-OFFSET") val FinishedAt: Date)
  /**
   * When Networks is absent, it falls back to an empty map.
   */
  class NetSettings(@Optional val Networks: Map<String, NetDesc> = mapOf())
  /**
   * Has no fields, so only the network names used as map keys are kept.
   */
  class NetDesc
}
