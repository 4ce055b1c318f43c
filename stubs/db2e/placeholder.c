/*
 * Stand-in for the engine libraries that the driver's activators load but never call
 * (libpvcpkcs11, libcryptoplugin, libdb2e), which cannot be had: an empty shared object.
 */
