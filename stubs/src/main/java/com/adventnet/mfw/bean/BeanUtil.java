// Stand-in for the framework's bean lookup: the in-memory Persistence and the task Scheduler.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;

public class BeanUtil {
    private static final Persistence persistence = new Persistence();
    private static final Scheduler scheduler = new Scheduler();

    public static Object lookup(String beanName) throws Exception {
        if ("Persistence".equals(beanName)) {
            return persistence;
        }
        if ("Scheduler".equals(beanName)) {
            return scheduler;
        }
        throw new Exception("No bean named " + beanName);
    }
}
