// Stand-in for the server's start: the failover processes still starting (none while the server runs normally).
package com.adventnet.nms.startnms;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BeginSmallProcess {
    public static Set failoverProcessSet = Collections.synchronizedSet(new HashSet());
}
