package k.docker

/**
 * These are the label keys Docker puts on swarm service and stack containers.
 */
internal const val swarmServiceLabel = "com.docker.swarm.service.name"
internal const val swarmStackLabel = "com.docker.stack.namespace"
internal const val maxCmdParams = 100
