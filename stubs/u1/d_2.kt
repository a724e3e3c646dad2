// Stand-in for React Native's release-level enum, written for this project: not React Native's code.
package u1

enum class d_2 {
  STABLE,
}
