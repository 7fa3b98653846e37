/*
 * Describes a driver package: its identity, minimum core and host versions, transport, requested
 * capabilities and scope, entrypoint and SHA-256 checksum, with the signature and signer key
 * optional.
 */
package com.galrevia.core

data class DriverManifest(
    val name: String,
    val version: String,
    val minCoreVersion: String = "1.1.0",
    val minHostApi: String = "1.1.0",
    val title: String,
    val vendor: String,
    val targetChip: String,
    val transportType: TransportType,
    val requiredCapabilities: List<String>,
    val capabilityScope: CapabilityScope,
    val entrypoint: String,
    val checksumSha256: String,
    val signatureHex: String? = null,
    val signerPublicKey: String? = null,
)
