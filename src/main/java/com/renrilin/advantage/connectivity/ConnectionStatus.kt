package com.renrilin.advantage.connectivity

/** Whether the internet can be reached (InternetMonitor). */
enum class ConnectionStatus { Connected, NotConnected }
