package com.renrilin.advantage.doorbell.models

/** The camera backend's requests and answers (CameraService); no caller reads their fields. */
class TicketResponse

class DeleteCameraData

class CameraEvents

class CameraEventsRequest

class RegisterCameraData

/** The answer to a lock command (CameraService.removeListener). */
class SetListenerResult
