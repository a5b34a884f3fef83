package com.belvidex.OMeuGinasio.login;

import java.util.HashMap;
import java.util.Map;

public class LoginUtilities {

    /**
     * The member's managers by manager type, filled at login from the reply's managers.
     */
    public static Map<Integer, Manager> allManagers = new HashMap<>();

    /**
     * One entry of the login reply's managers. A later entry with the same tipo replaces an
     * earlier one.
     */
    public static class Manager {
        public String nickname;
        public int fk_numFuncionario;

        public Manager(String nickname, int fk_numFuncionario) {
            this.nickname = nickname;
            this.fk_numFuncionario = fk_numFuncionario;
        }
    }
}
