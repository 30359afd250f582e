package O0;

import N0.l_2;

/** Stand-in for the Flutter embedding's method-call handler. */
public interface o_2 {
    void q(n_2 call, l_2 result);
}
