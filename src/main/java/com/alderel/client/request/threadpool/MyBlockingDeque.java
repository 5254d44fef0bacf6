/*
 * A bounded blocking deque whose offer inserts at the head, so elements queued through offer are
 * taken newest first.
 */
package com.alderel.client.request.threadpool;

import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingDeque;

//offer改为插入队列头，新任务优先被取出处理
public class MyBlockingDeque extends LinkedBlockingDeque {

    private static final long serialVersionUID = 7043926114474105074L;

    public MyBlockingDeque(int size) {
        super(size);
    }

    @Override
    public boolean offer(Object e) {
        return offerFirst(e);//插入到队列头
    }
}
