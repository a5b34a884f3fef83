package com.belvidex.OMeuGinasio.library;

public class ConstantsNew {

    // 0 = pre-reservation, 1 = reservation; set from the class-list reply.
    public static int modoPreReserva = 0;
}
