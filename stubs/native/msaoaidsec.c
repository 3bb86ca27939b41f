/* Stand-in for the MSA OAID SDK's native library libmsaoaidsec.so: empty, built by gcc during the
 * build so that OaidUtils' System.loadLibrary("msaoaidsec") succeeds. */
