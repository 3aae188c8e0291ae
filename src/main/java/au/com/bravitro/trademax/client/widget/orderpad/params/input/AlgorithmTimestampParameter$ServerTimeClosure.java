/*
 * Holds the parameter and a join point in its state array and, when run, passes them to
 * AlgorithmTimestampParameter.createNow, ignoring the arguments given to run.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params.input;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AlgorithmTimestampParameter$ServerTimeClosure extends AroundClosure {

    public AlgorithmTimestampParameter$ServerTimeClosure (Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = super.state;
        return AlgorithmTimestampParameter.createNow((AlgorithmTimestampParameter)state[0],(JoinPoint) state[1]);
    }
}
