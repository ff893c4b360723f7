// Stand-in for Folia's RegionizedServer: only its presence on the class path matters (it marks Folia).
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
}
